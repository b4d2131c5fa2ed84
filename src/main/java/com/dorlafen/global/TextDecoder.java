package com.dorlafen.global;

import com.dorlafen.text.StringDecoder;

/**
 * com.dorlafen.text.StringDecoder under the name the text tables use: decode gives the field's
 * text without the padding around it.
 */
public final class TextDecoder extends StringDecoder {

    private TextDecoder() {
    }
}
