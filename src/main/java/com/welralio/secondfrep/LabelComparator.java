/*
 * Orders (key, label) pairs by label with the given ICU Collator. sortByLabel in AppInfoCache uses
 * it for locale-aware sorting.
 */
package com.welralio.secondfrep;

import android.icu.text.Collator;
import android.util.Pair;

import java.util.Comparator;

public final class LabelComparator
implements Comparator
{
	public final Collator collator;
	
	public LabelComparator(Collator col)
	{
		collator = col;
	}
	
	@Override
	public final int compare(Object o1, Object o2)
	{
		// We are using pairs
		Pair<String, String> p1 = (Pair)o1;
		Pair<String, String> p2 = (Pair)o2;
		
		return collator.compare(p1.second, p2.second);
	}
}
