/*
 * Checks that a UnicomMessage written with toString and read back through the String constructor
 * keeps each of its values, including its UnipushInfo. It also checks that UnipushInfo text with
 * quoted or nested ext values is parsed field by field, and that changing one field or one ext
 * entry makes two UnipushInfo values unequal.
 */
package com.unicom.push.shell.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnicomMessageTest {

    /**
     * Returns a new instance on each call, so the tests compare two separately built values rather
     * than one object with itself.
     */
    private static UnipushInfo fullInfo() {
        UnipushInfo info = new UnipushInfo().setPushId(42).setDisplayType((byte) 1).setPushType((byte) 21)
                .setTitle("Hello").setDesc("aGVsbG8=").setPackageName("com.example.game").setVersionCode("7")
                .setVersionName("1.2").setResSize("2048").setName("Pig").setIconUrl("http://example.com/i.png")
                .setResType("apk").setLinkId(9).setDownloadUrl("http://example.com/a.apk")
                .setPushUrl("http://example.com/p").setShowType((byte) 2).setDownloadControl((byte) 1);
        info.putToExt("type", "1");
        // This value holds the ', ' and '=' that separate and join ext entries in the text form
        // (see the third test), so a reader that split on them would break the value apart.
        info.putToExt("nested", "{a=1, b={c=2}, d=3}");
        // A quoted value that itself holds braces, quotes and a colon.
        info.putToExt("intentExtra", "\"{\"k\":\"v\"}\"");
        return info;
    }

    @Test
    public void messageWithEveryFieldReadsBackEqual() {
        UnicomMessage message = new UnicomMessage();
        message.setMessageId(5);
        message.setSdkVersion(3);
        message.setReceived(1700000000000L);
        message.setAppkey("key1");
        message.setChannelId("c1");
        message.setDelay(60000);
        message.setPushInfo(fullInfo());

        // The message is rebuilt only from its text. The last assertion also checks that the
        // rebuilt message writes the same text again.
        UnicomMessage back = new UnicomMessage(message.toString());

        assertEquals(5, back.getMessageId());
        assertEquals(3, back.getSdkVersion());
        assertEquals(1700000000000L, back.getReceived());
        assertEquals("key1", back.getAppkey());
        assertEquals("c1", back.getChannelId());
        assertEquals(60000, back.getDelay());
        // This passes only through value equality, because the expected info is a second,
        // separately built copy.
        assertEquals(fullInfo(), back.getPushInfo());
        assertEquals(message.toString(), back.toString());
    }

    @Test
    public void messageWithNoPushInfoReadsBack() {
        UnicomMessage message = new UnicomMessage();
        message.setMessageId(6);

        UnicomMessage back = new UnicomMessage(message.toString());

        assertEquals(6, back.getMessageId());
        // With no push info set, the rebuilt message still returns an info equal to an empty
        // UnipushInfo rather than null.
        assertEquals(new UnipushInfo(), back.getPushInfo());
    }

    @Test
    public void quotedExtValueDoesNotSwallowTheNextField() {
        UnicomMessage message = new UnicomMessage();
        // The text gives fields split by '; ' and ext in braces. The quoted ext value holds its
        // own braces, and showType comes after ext, so showType reads as 2 only if the reader
        // finds ext's closing brace past the quoted one.
        message.setPushInfo("UnipushInfo(pushId:7; ext:{intentExtra=\"{k}\", type=1}; showType:2)");

        UnipushInfo info = message.getPushInfo();
        assertEquals("\"{k}\"", info.getExt().get("intentExtra"));
        assertEquals("1", info.getExt().get("type"));
        assertEquals(2, info.getShowType());
    }

    @Test
    public void infosAreEqualOnlyWhenEveryFieldIs() {
        assertEquals(fullInfo(), fullInfo());
        // Each variant differs from an otherwise equal copy in one thing: a number, a string set
        // to null, or one ext value.
        assertNotEquals(fullInfo(), fullInfo().setLinkId(10));
        assertNotEquals(fullInfo(), fullInfo().setTitle(null));
        UnipushInfo otherExt = fullInfo();
        otherExt.putToExt("type", "0");
        assertNotEquals(fullInfo(), otherExt);
    }
}
