package com.velraria.codec;

final class CodecErrors {

    /** The bulk-IN processor cannot go on. */
    static final class FatalException extends RuntimeException {
        FatalException(String message) {
            super(message);
        }
    }
}
