package com.calvabex.iap;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.robolectric.RuntimeEnvironment;

/**
 * The tests' own key pair in place of Google Play's signing key: purchases signed with its private half
 * (PKCS#8, base64, below) check against its public half, which a test puts as the iap paper's
 * google_license_key into its own copy of the content data (the served data carry another key).
 */
public final class TestPurchases {
    private static final String PRIVATE_KEY =
            "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQD5SS+RMXrjb8X+/CIXLPMqFqLy24bG5eqarNBla1J6nbvlPyBm" +
            "Gt3BEhFnfyrx3JxdxgeMMGLxk/pR/M8iw/lDuyU+9gjW1IXjHPEs8Vt1v9wRLsvX1TgeLjVhT/FsiG/9e2Wt5N6YDvaXB6E6/bNp" +
            "X8HquwmqnD2Vjy7u7OBIknzaAX6rg8+YleP0zC9Dk+fyVB9JdnUfAFEcUStzUpj8BWBXa3iOmcszzKf51k5gTgpElYrnZGtxIBQk" +
            "ua2pG93J3QUIUxHLxMoLtdy6i7XFBRsJdO6yEQqCoy3tESKJJfIYwzK0WEKyXSVDJ929XmSPddGCo/l0FbRIsNVfJ99fAgMBAAEC" +
            "ggEACglCw38w+eAhogrnmnRCU/L2W32wFujhwZlsiHDCMNKR4oBgnwu82s2N6tNJWNRvbS0QV7oI+b3h6ZQaiMVID0yFCtxf7bo/" +
            "q62aHhuXeY2gYAa4yTc526kzl/feeeaiT5u8s7wPpCKSFfGGMbhOFVN4HKmsEXTZ2+AYXSEnRHSg/4dEYc3Hoo3F3yx9qqoaskbO" +
            "SYjyjF28aACOGg+sVw/Ly7tjHIqXbKSfPBcYXuayK4CfZPUl9Z2N5kIJL+PqyENHtx9qqAQoJgpO7m0soEnBErh2Vb8j6w3h+ZLn" +
            "YZyOWJUTle5G6SLofv/LxRfobhzccCsNAQhYpxXj7wKOKQKBgQD/XDQR5kgkjCdNuQBnZIgNxi7GAsBG+V3Wxy21fQ7IsK28SGFJ" +
            "GoAO5mtTLGJTib0b119RAEN3P9Ny60g8T3gEp8Of5ULmte39s89XDgPvZI4/cgK35QlaliXma02TNTmbhs5We8k6UZPzzUVk2i0c" +
            "JB4P9FG4mk+GBWmy+yPIdwKBgQD56RYOgQJIrnjtXfZLCKTG4EWzSD3Dritm541/s6FzwiLTHPHxwK6TMILEps4epAJ99KFNl1JY" +
            "+cy/5wbdyFXSzyMNGKsv2JYEpauIqLAI/O2tmrFrnFNyldEniprcwIxu6PJeq4vlEcbaDNOyxgTwtPTVlrcLn91mcmEWLNvCWQKB" +
            "gQDXLyGJu94rPheYvT8D4Yls4gZkQck5hcV3ydxQxZOBtrCQqwWgDr6+z5i9O/eXochD/9eIcIppoNVUT8RNXkIq2hxVT2Jy+/gT" +
            "BETCfUL/pmLgP/jechjRxxkk9GMom39x+cVCx4kopbnhhqbld5zvy9exZha/UvmUXFdXxZ2/vQKBgE9LD36GnGznPuNBnvXrxix7" +
            "2GGsGDzQNGEwMwtDuYR7IoWNd47XLgzxpWwz6M58B3ZjehKeYrhsefShnuIbwG9k3aA4JYjG1cKfti9kJoaTie49WPHl5exDcNt0" +
            "9PH5/hTqwIwdLgP+gfOJgloEzmh5Yf2rFmUP0jXBMODSVt/xAoGBAOiY5SeDaPuuNEXjuRrapKP1a1n4fO9eoIevfvDmaUFRi3bm" +
            "1cZppbExEBsAozIqwWuCEoge6q6S/nBzsFU3fEzBoA3tppyNn3kidP3ZLyTekg27EQN8sPecrB4oFGE4Phk/JN44E9BVtXPqiYmC" +
            "SGtYFykudxI8rmYCOJlg3nSm";

    private TestPurchases() {
    }

    public static PrivateKey signingKey() throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT)));
    }

    /** The public half, base64 X.509, as google_license_key holds it. */
    public static String licenceKey() throws GeneralSecurityException {
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) signingKey();
        return Base64.encodeToString(KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())).getEncoded(), Base64.NO_WRAP);
    }

    /** The user completes the store's dialog for sku in this app: Google Play's signed purchase. */
    public static void buy(String sku) throws GeneralSecurityException {
        BillingClient.addPurchaseForTest(sku, RuntimeEnvironment.getApplication().getPackageName(), signingKey());
    }
}
