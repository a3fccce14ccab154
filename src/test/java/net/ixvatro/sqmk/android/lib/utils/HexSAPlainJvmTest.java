package net.ixvatro.sqmk.android.lib.utils;

import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

/** HexSA on the JDK's own RSA, whose cipher reports a block size of 0: the round trip still ends. */
public class HexSAPlainJvmTest {

    @Test(timeout = 30000)
    public void roundTripsWithACipherWithoutABlockSize() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String sealed = new HexSA(SdkUtilsTest.hex(pair.getPublic().getEncoded()), "RSA/ECB/PKCS1Padding").encode("save-data-key-0042");
        assertEquals("save-data-key-0042",
                new HexSA(SdkUtilsTest.hex(pair.getPrivate().getEncoded()), "RSA/ECB/PKCS1Padding", true).decode(sealed));
    }
}
