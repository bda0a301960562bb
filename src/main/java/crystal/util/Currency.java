/*
 * Builds, once at class load, a lookup of currency wrappers keyed by country code, one for each
 * available locale whose currency resolves. Each wrapper pairs its locale with the matching
 * java.util.Currency. Callers fetch one by country code or list them all, and two wrappers count
 * as equal when their country codes match ignoring case.
 */
package crystal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Currency
{
	/**
	 * Filled only by the static block; keyed by country code, so locales sharing a country
	 * overwrite each other and the last one enumerated is kept.
	 */
	private static final Map<String, Currency> currencyMap = new HashMap<String, Currency>();

	private final Locale						locale;
	private final java.util.Currency				currency;

	static
	{
		// Get all the locales
		Locale[] locs = Locale.getAvailableLocales();
		for (Locale loc : locs)
		{
			// A locale whose currency cannot be resolved throws from the constructor and is
			// skipped, so it never enters the map.
			try
			{
				Currency currency = new Currency(loc);
				currencyMap.put(currency.getKey(), currency);
			}
			catch (Exception exc)
			{
				// Locale has no supported currency
			}
		}
	}

	private Currency(Locale locale)
	{
		this.locale = locale;
		this.currency = java.util.Currency.getInstance(locale);
	}

	public Locale getLocale()
	{
		return locale;
	}

	public java.util.Currency getCurrency()
	{
		return currency;
	}

	public String getCurrencyCode()
	{
		return currency.getCurrencyCode();
	}

	public String getSymbol()
	{
		return currency.getSymbol();
	}

	public String getCountryName()
	{
		return locale.getDisplayCountry();
	}

	public String getCountryCode()
	{
		return locale.getCountry();
	}

	@Override
	public String toString()
	{
		return getCountryName() + " (" + getCurrencyCode() + ")";
	}

	public String getKey()
	{
		return getCountryCode();
	}

	public static Currency getInstance(String countryCode)
	{
		return currencyMap.get(countryCode);
	}

	public static List<Currency> getAllCurrencies()
	{
		// A fresh list in HashMap iteration order, which is unspecified, so callers must sort it
		// themselves if order matters.
		List<Currency> currencies = new ArrayList<Currency>();
		for (Map.Entry<String, Currency> currency : currencyMap.entrySet())
			currencies.add(currency.getValue());
		return currencies;
	}

	@Override
	public boolean equals(Object o)
	{
		// A non-Currency argument falls back to Object identity, which always yields false here.
		return (o instanceof Currency) ? (o == this) || ((Currency) o).getCountryCode().equalsIgnoreCase(getCountryCode()) : super.equals(o);
	}
}
