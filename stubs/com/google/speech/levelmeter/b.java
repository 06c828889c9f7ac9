// Small working replacement (stubs/) for the level meter's audio buffer listener: a() receives
// each buffer of 16-bit samples read from the microphone.
package com.google.speech.levelmeter;

public interface b {
    void a(short[] data);
}
