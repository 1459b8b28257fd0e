package com.velnenor.areffect;

/**
 * Unchecked exception that wraps a failure in the bridge to the AR Effect Engine.
 */
final class BridgeException extends RuntimeException {
    /**
     * Fixed so the serialized form stays stable.
     */
    private static final long serialVersionUID = 409801478069552168L;

    public BridgeException(Throwable cause){
        super(cause);
    }

}
