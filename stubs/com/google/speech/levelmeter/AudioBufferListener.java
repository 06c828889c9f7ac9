// Small working replacement (stubs/) for the level meter's audio buffer listener: onAudioBuffer()
// receives each buffer of 16-bit samples read from the microphone.
package com.google.speech.levelmeter;

public interface AudioBufferListener {
    void onAudioBuffer(short[] data);
}
