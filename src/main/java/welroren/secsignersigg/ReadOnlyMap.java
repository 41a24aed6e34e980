package welroren.secsignersigg;

import java.util.Iterator;
import java.util.Map;

/**
 * The Class ReadOnlyMap wraps a given Map and allows access to its values but the Map itself cannot be changed.
 *
 */
public class ReadOnlyMap<K, V>{

	private Map<K, V> map;

	public ReadOnlyMap(Map<K, V> map){
		this.map   =  map;
	}

	public V get(Object k){
		return map.get(k);
	}


	public EntryIterator entries(){
		return new EntryIterator(map.entrySet().iterator());
	}

	class EntryIterator implements Iterator<Map.Entry<K, V>>{

		private Iterator<Map.Entry<K, V>> delegate;

		public EntryIterator(Iterator<Map.Entry<K, V>> delegate){
			this.delegate =  delegate;
		}

		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		@Override
		public Map.Entry<K, V> next() {
			return delegate.next();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove() not supported by this read only iterator.");
		}

	}
}
