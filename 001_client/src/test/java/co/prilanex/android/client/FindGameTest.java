package co.prilanex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;

public class FindGameTest extends GameTestBase {
    @Test
    public void findGameStartsAMatchFromTheLobby() throws Exception {
        newClient(game, false, false);
        client.findGame();
        idle();
        Intent intent = shadowOf(game).peekNextStartedActivityForResult().intent;
        assertEquals(1, intent.getIntExtra("Action", 0));
        openWebUi();
        WebView view = find(webUi.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith(service.host() + "/mobile/games/" + GAME + "/home?sdk_version=1.3.0/Android"));
        Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
        assertTrue(headers.get("Authorization"), headers.get("Authorization").startsWith("APIAuth " + GAME + ":"));
        browser.load();
        assertTrue(browser.page, browser.page.contains("Lobby"));
        browser.tap("/mobile/games/" + GAME + "/play");
        idle();
        returnResult();
        String matchId = service.matches.values().iterator().next().id;
        assertEquals("started " + matchId, last());
    }
}
