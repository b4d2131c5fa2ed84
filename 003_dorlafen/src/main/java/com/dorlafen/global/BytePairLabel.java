package com.dorlafen.global;

/** Label for a pair of unsigned byte values. */
class BytePairLabel {
    public BytePairLabel(byte first, byte second, String label) {
        // Masking with 255 keeps each byte as 0..255, so (byte) -1 is stored as 255.
        this.first = first & 255; this.second = second & 255; this.label = label;
    }
    int first, second;
    String label;
}
