/*
 * Wraps a single service reference in an immutable holder object.
 */
package com.welralio.secondfrep;

public final class ServiceHolder {
    public final FingerAccService service;

    public ServiceHolder(final FingerAccService service_) { this.service = service_; }
}
