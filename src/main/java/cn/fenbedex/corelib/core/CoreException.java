package cn.fenbedex.corelib.core;

/**
 * Unchecked, so callers need not declare or catch it.
 */
public class CoreException extends RuntimeException {

    public CoreException(String msg) {
        super(msg);
    }

}
