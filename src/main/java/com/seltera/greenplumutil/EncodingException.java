package com.seltera.greenplumutil;

/**
 * Text that can not be encoded, such as an unpaired surrogate. It is unchecked because it comes
 * out of the message writer's encoding loop, which reports it at the end of a whole message.
 */
public class EncodingException extends RuntimeException {

    public EncodingException(final String message) {
        super(message);
    }
}
