package com.pelvanor.filetransferapp.cache;

import com.pelvanor.filetransferapp.R;

import java.util.Map;
import java.util.TreeMap;

/*
 * CategoryLabels class is used to associate a category to its actual label
 * */
public class CategoryLabels
{
    private static final Map<Integer, Integer> labels = new TreeMap<>();

    static
    {
        labels.put(1, R.string.APP);
        labels.put(2, R.string.PICTURE);
        labels.put(3, R.string.MUSIC);
        labels.put(4, R.string.VIDEO);
        labels.put(5, R.string.OTHER);
    }

    public static int getLabelResource(int category)
    {
        return labels.get(category);
    }
}
