/*
 * Unchecked exception that carries a numeric error code, with one static factory for each gateway
 * setup or request failure. Loading the class runs the static block, which registers each named
 * code with its string resource in ErrorMessage. So the first call to any factory also makes those
 * messages available.
 */
package com.evvador.zhuzhou.api;

import com.evvador.zhuzhou.R;
import com.iflytek.hydra.framework.bridge.ErrorMessage;

public class GatewayException extends RuntimeException {
    public static final int INCOMPLETE_CONFIGURE = 70098;
    public static final int INCORRECT_CONFIGURE = 70099;
    public static final int CERTIFICATION_NOT_FOUND = 70100;
    public static final int CERTIFICATION_READ_ERROR = 70101;
    public static final int SSL_INIT_FAIL = 70102;
    public static final int CONFIG_MISSING = 70103;

    static {
        // Only the six named codes are registered here.
        ErrorMessage.add(INCOMPLETE_CONFIGURE, R.string.incomplete_configure);
        ErrorMessage.add(INCORRECT_CONFIGURE, R.string.incorrect_configure);
        ErrorMessage.add(CERTIFICATION_NOT_FOUND, R.string.certification_not_found);
        ErrorMessage.add(CERTIFICATION_READ_ERROR, R.string.certification_read_error);
        ErrorMessage.add(SSL_INIT_FAIL, R.string.ssl_init_fail);
        ErrorMessage.add(CONFIG_MISSING, R.string.config_missing);
    }

    /**
     * Set only by the constructor and protected with no getter here, so only subclasses or
     * same-package code can read it.
     */
    protected int errorCode;

    public GatewayException(int errorCode) {
        this.errorCode = errorCode;
    }

    public static GatewayException createIncompleteConfigException() {
        return new GatewayException(INCOMPLETE_CONFIGURE);
    }

    public static GatewayException createIncorrectConfigException() {
        return new GatewayException(INCORRECT_CONFIGURE);
    }

    public static GatewayException createNoPathException() {
        // Uses the literal 20004, which is not among the codes the static block registers.
        return new GatewayException(20004);
    }

    public static GatewayException createNoCertificationException() {
        return new GatewayException(CERTIFICATION_NOT_FOUND);
    }

    public static GatewayException createCertificationReadException() {
        return new GatewayException(CERTIFICATION_READ_ERROR);
    }

    public static GatewayException createSSLInitException() {
        return new GatewayException(SSL_INIT_FAIL);
    }

    public static GatewayException createConfigMissingException() {
        return new GatewayException(CONFIG_MISSING);
    }
}
