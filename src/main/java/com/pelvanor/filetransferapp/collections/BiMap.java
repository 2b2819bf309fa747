package com.pelvanor.filetransferapp.collections;

import java.util.TreeMap;

/**
 * A bidirectional map
 * <p>
 *     Lookup is performed in O(log n). Either (A -> B), or (B -> A) is permissible.
 * </p>
 * @param <A> The type of keys of the forward map
 * @param <B> The type of keys of the reverse map
 */
public class BiMap<A,B>{
    /**
     * Both maps use natural ordering, so keys and values must be Comparable and non-null.
     */
    private TreeMap<A,B> forward=new TreeMap<A,B>();
    private TreeMap<B,A> reverse=new TreeMap<B, A>();
    public B getValueForKey(A key){
        return forward.get(key);
    }
    public A getKeyForValue(B value){
        return reverse.get(value);
    }
    /**
     * Both directions are written together, so each lookup returns the pair from the most recent
     * put.
     */
    public void put(A key, B value){
        B oldValue=forward.put(key,value);
        if(oldValue!=null) reverse.remove(oldValue);
        A oldKey=reverse.put(value,key);
        if(oldKey!=null) forward.remove(oldKey);
    }
}
