/*
 * Checks Template.fromJson on server-shaped JSON. Fields and photo attributes are copied, and the
 * instruction arrives AES-encrypted and must come out as plain text; encrypt makes that ciphertext
 * with the same key and IV that the native MainActivity supplies. The second test shows how
 * fromJson fails quietly: bad ciphertext leaves no instruction, and a bad photo entry stops
 * parsing before decryption.
 */
package com.ev.vision.model;

import android.util.Base64;

import com.ev.nativec.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

    /** Encrypts as the server protocol does: AES/CBC/PKCS5Padding with the nativec key, Base64. */
    static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MainActivity.stringFrommm().getBytes(), "AES"),
                new IvParameterSpec(MainActivity.stringFromiv().getBytes()));
        // NO_WRAP and NO_PADDING give one line without a trailing '=', so fromJson has to accept
        // unpadded Base64.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes()), Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void parsesTemplateWithDecryptedInstruction() throws Exception {
        JSONObject json = new JSONObject()
                .put("id", "7").put("title", "Sea").put("length_width_ratio", "16:9")
                .put("material_package_path", "https://localhost/files/7/material.zip")
                .put("photo_list_attribute", new JSONArray()
                        .put(new JSONObject().put("width", 720).put("height", 1280))
                        .put(new JSONObject().put("width", 400).put("height", 400)))
                .put("instruction", encrypt("-y#-i#{$input_image_0}#-t#2"));

        Template template = Template.fromJson(json);

        assertEquals("7", template.templateId);
        assertEquals("16:9", template.lengthWidthRatio);
        assertEquals(2, template.photoAttributes.size());
        // Index order follows the order of the JSON array.
        assertEquals(1280, template.photoAttributes.get(0).height);
        assertEquals(400, template.photoAttributes.get(1).width);
        assertEquals("-y#-i#{$input_image_0}#-t#2", template.instruction);
    }

    @Test
    public void badInstructionOrPhotoEntryLeavesNoCommand() throws Exception {
        // An instruction that does not decrypt gives no command.
        assertNull(Template.fromJson(new JSONObject().put("instruction", "bm90IGNpcGhlcg")).instruction);
        // A photo entry that is not an object stops the parse before the decryption: the
        // encrypted text stays as it came.
        String encrypted = encrypt("-y");
        Template template = Template.fromJson(new JSONObject().put("instruction", encrypted)
                .put("photo_list_attribute", new JSONArray().put(new JSONObject().put("width", 1)).put(3)));
        assertEquals(1, template.photoAttributes.size());
        // fromJson did not throw, and the partly built template is returned.
        assertEquals(encrypted, template.instruction);
    }
}
