/*
 * Checks choosing a base currency, its rate table, converting an amount, changing the base, and
 * that the choice is kept after leaving Money.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoneyTest {
    @Test
    public void pickCurrencyRatesConvertAndChange() throws Exception {
        Phone.start();
        Phone.pick("Money");
        Phone.await("Choose your currency");
        assertTrue(Phone.text(), Phone.text().startsWith("PLN - Polish zloty\nEUR - Euro\nUSD - US dollar\n"));
        Phone.pick("EUR");
        Phone.await("1 EUR =");
        // The base currency's own row is left out, and each value is rounded to four decimals from
        // the stub's rate file.
        assertEquals("PLN  4.2150   Polish zloty\nUSD  1.1573   US dollar\nGBP  0.8653   Pound sterling\n"
                + "KES  149.4681   Kenyan shilling\nINR  104.0741   Indian rupee\n", Phone.text());
        Phone.press("Convert PLN");
        Phone.await("Amount in EUR");
        Phone.type("12.5");
        Phone.await("12.5 EUR =");
        // 12.5 × 4.2150 = 52.6875 PLN; USD comes from unrounded rates, so it is not exactly 12.5 ×
        // 1.1573 = 14.46625.
        assertTrue(Phone.text(), Phone.text().startsWith("PLN  52.6875   Polish zloty\nUSD  14.4666   US dollar\n"));
        Phone.press("Change currency");
        Phone.await("Choose your currency");
        Phone.pick("USD");
        Phone.await("1 USD =");
        assertTrue(Phone.text(), Phone.text().startsWith("PLN  3.6420   Polish zloty\nEUR  0.8641   Euro\n"));
        Phone.press("Back");                      // the chosen currency is kept
        Phone.await("AshaRevive");
        Phone.pick("Money");
        Phone.await("1 USD =");
    }
}
