/*
 * Checks the headline list, one article page, that Open in browser hands the article's link to the
 * platform, and that Back restores the same list.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewsTest {
    @Test
    public void headlinesAndOneArticle() throws Exception {
        Phone.start();
        Phone.pick("News");
        Phone.await("News");
        assertEquals("Rail line to the coast reopens\nWinter fair opens in the old town\nGrain prices steady after harvest\n", Phone.text());
        Phone.pick("Winter fair");
        Phone.await("News");
        assertEquals("Winter fair opens in the old town\n\nTwo hundred stalls, a skating rink and a choir every evening until New Year.", Phone.text());
        Phone.press("Open in browser");
        // Phone.url waits up to 5 s for the link, and the press cleared any earlier one first.
        assertEquals("http://news.example/fair", Phone.url());
        Phone.press("Back");
        Phone.await("News");
        assertEquals("Rail line to the coast reopens\nWinter fair opens in the old town\nGrain prices steady after harvest\n", Phone.text());
    }
}
