/*
 * A WebViewClient that can accept a server certificate signed by a certificate set via
 * setCertificate, and that reroutes navigation to "pharmacy" URLs. On an SSL error with a
 * certificate set, it extracts the server's X.509 certificate. It proceeds only if the single
 * error is an untrusted issuer and the server certificate verifies against the set certificate's
 * public key; every other case goes to the default handling. Both shouldOverrideUrlLoading
 * overloads route through handleUri, which subclasses override.
 */
package com.dev.obat24.base;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class BaseWebViewClient extends WebViewClient {

    Certificate certificate;

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (certificate == null) {
            super.onReceivedSslError(view, handler, error);
            return;
        }

        Certificate serverCert = getX509Certificate(error.getCertificate());

        // A null serverCert or any extra error flag skips verification and falls through to the
        // default handling below.
        if (serverCert != null && hasOnlyUntrustedError(error)) {
            try {
                // verify throws when the signature does not match the set certificate's key; the
                // catch then lets execution reach the default handling.
                serverCert.verify(certificate.getPublicKey());
                handler.proceed();
                return;
            } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException e) {
                // fallback to super
                e.printStackTrace();
            }
        }

        super.onReceivedSslError(view, handler, error);
    }

    /**
     * Requires the untrusted flag and none of the date, host-mismatch or generic-invalid flags, so
     * an expired or wrong-host certificate is never accepted by the key check.
     */
    private boolean hasOnlyUntrustedError(SslError error) {
        return error.hasError(SslError.SSL_UNTRUSTED)
                && !error.hasError(SslError.SSL_NOTYETVALID)
                && !error.hasError(SslError.SSL_EXPIRED)
                && !error.hasError(SslError.SSL_IDMISMATCH)
                && !error.hasError(SslError.SSL_DATE_INVALID)
                && !error.hasError(SslError.SSL_INVALID);
    }

    private Certificate getX509Certificate(SslCertificate sslCert) {
        Certificate x509cert = null;
        // Reads the encoded certificate that SslCertificate.saveState stores in the bundle; it
        // returns null when the bytes are missing or do not parse as X.509.
        Bundle bundle = SslCertificate.saveState(sslCert);
        byte[] bytes = bundle.getByteArray("x509-certificate");
        if (bytes != null) {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                x509cert = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
            } catch (CertificateException e) {
                // nothing to do here
            }
        }
        return x509cert;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return handleUri(webView, Uri.parse(url));
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        // Below Lollipop this returns false without calling handleUri, so the WebView loads the
        // URL itself.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                handleUri(webView, request.getUrl());
    }

    public boolean handleUri(WebView view, Uri uri) {
        boolean handled = false;
        if (uri.toString().toLowerCase().contains("pharmacy")) {
            view.loadUrl(uri.toString().contains("?")
                    ? uri.toString()+"&app=android"
                    : uri.toString()+"?app=android");
            handled = true;
        }

        return handled;
    }

}
