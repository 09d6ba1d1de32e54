/*
 * Callback that receives the key and value of a removed map entry.
 */
package org.aw20.collections;

public interface LinkedHashMapInterface {
    public void elementRemoved( Object key, Object value );
}
