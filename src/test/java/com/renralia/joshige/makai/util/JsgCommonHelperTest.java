/*
 * Checks JsgCommonHelper's three parsers: query-style parameters, comma-separated key:value text
 * and URL-decoded link values. A key that is absent gives "".
 */
package com.renralia.joshige.makai.util;

import static org.junit.Assert.assertEquals;

import com.renralia.joshige.makai.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The three parsers of what pages and links hand the app. */
@RunWith(RobolectricTestRunner.class)
public class JsgCommonHelperTest {

    private final JsgCommonHelper helper = new JsgCommonHelper(App.getInstance());

    @Test
    public void getParameterReadsTheTransferAnswerAsSent() {
        String answer = "?status=0&call_back=http%3A%2F%2Fx%2Ftop&sns_id=12";
        // A leading "?" is allowed, and values come back still URL-encoded.
        assertEquals("0", helper.get_parameter(answer, "status"));
        assertEquals("http%3A%2F%2Fx%2Ftop", helper.get_parameter(answer, "call_back"));
        assertEquals("12", helper.get_parameter(answer.substring(1), "sns_id"));
        // "id" does not match "sns_id", so keys are matched whole.
        assertEquals("", helper.get_parameter(answer, "id"));
    }

    @Test
    public void getJsonParameterSplitsAtTheFirstColon() {
        String text = "product_id:makai.item.1,u_charge_info_id:55,call_back_url:http://x/cb";
        // Only the first colon splits key from value, so the URL keeps "http:".
        assertEquals("makai.item.1", helper.get_json_parameter(text, "product_id"));
        assertEquals("http://x/cb", helper.get_json_parameter(text, "call_back_url"));
        // "charge_info_id" does not match "u_charge_info_id".
        assertEquals("", helper.get_json_parameter(text, "charge_info_id"));
    }

    @Test
    public void getLinkValueDecodes() {
        String link = "web=http%3A%2F%2Fx%2Fa%3Fb%3Dc&app_start=com.example.game";
        // Unlike get_parameter, this decodes the value.
        assertEquals("http://x/a?b=c", helper.get_link_value(link, "web"));
        assertEquals("", helper.get_link_value(link, "save_image"));
    }
}
