package com.dravaren.sparkpromo.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Reversed
{
    // iterates an array from its last element to its first
    public static <T> Iterable<T> reversed(T[] a_Items)
    {
        List<T> l_Items = new ArrayList<>(Arrays.asList(a_Items));
        Collections.reverse(l_Items);
        return l_Items;
    }
}
