package app.helpers

import app.text.TextNormalizer
import java.util.Comparator
import java.util.HashMap
import java.util.Locale
import java.util.TreeMap

object CountryNames {
    fun getSortedCountryNames(): Map<String, String> {
        val countryNames = HashMap<String, String>()
        // Names come from the default locale, so the order follows the current language.
        val isoCountries = Locale.getISOCountries()
        for (countryCode in isoCountries) {
            val countryName = Locale("", countryCode).displayCountry
            countryNames[countryCode] = countryName
        }
        // The comparator looks names up in countryNames, so every key put here must be present in
        // it.
        val sortedMap: MutableMap<String, String> = TreeMap(CountryNameComparator(countryNames))
        sortedMap.putAll(countryNames)
        return sortedMap
    }

    class CountryNameComparator(private val countryNames: HashMap<String, String>) : Comparator<String> {
        override fun compare(s1: String, s2: String): Int {
            val a = TextNormalizer.normalize(countryNames[s1]!!)
            val b = TextNormalizer.normalize(countryNames[s2]!!)
            // Equal normalized names fall back to the codes, so those codes stay separate entries
            // instead of merging, and a code still finds its own entry.
            return a.compareTo(b).takeIf { it != 0 } ?: s1.compareTo(s2)
        }
    }
}
