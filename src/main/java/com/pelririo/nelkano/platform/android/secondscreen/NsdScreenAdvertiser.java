/*
 * Advertises this screen on the local network through Android's NsdManager as a DNS-SD service of
 * type _nelkano-screen._tcp with the given name and port. It publishes the screen id and a "v"
 * value of 1 as service attributes. start registers at most once until close, which unregisters
 * and clears the listener so that a later start can register again. The registration callbacks do
 * nothing.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

final class NsdScreenAdvertiser implements AutoCloseable {
    private final NsdManager manager;
    private NsdManager.RegistrationListener registrationListener;

    NsdScreenAdvertiser(Context context) {
        // getSystemService can return null where network service discovery is unavailable; start
        // checks for this before registering.
        manager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    void start(String serviceName, String screenId, int port) {
        // A non-null listener means a registration is pending or active, so repeated start calls
        // are ignored even when their arguments differ.
        if (registrationListener != null) return;
        if (manager == null) {
            throw new IllegalStateException("Este dispositivo no ofrece descubrimiento de red");
        }
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(serviceName);
        service.setServiceType("_nelkano-screen._tcp.");
        service.setPort(port);
        service.setAttribute("id", screenId);
        service.setAttribute("v", Integer.toString(1));
        // unregisterService needs the same listener object that was registered, so it is kept in
        // the field for close.
        registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo info) {
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo info) {
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
            }
        };
        manager.registerService(service, NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }

    @Override
    public void close() {
        NsdManager.RegistrationListener listener = registrationListener;
        // The field is cleared before unregistering, so even if unregisterService throws, the
        // advertiser is left ready for a new start.
        registrationListener = null;
        if (listener == null) return;
        try {
            manager.unregisterService(listener);
        } catch (RuntimeException ignored) {
        }
    }
}
