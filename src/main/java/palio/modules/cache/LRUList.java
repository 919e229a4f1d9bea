/*
 * Maintains a circular doubly linked list of entries around a sentinel head. newEntry inserts at
 * the front, toFront and toEnd move entries, and the list is empty when head links to itself.
 */
package palio.modules.cache;

public class LRUList {
  
  /**
   * The sentinel holds no content; head.next is the front and head.prev the back.
   */
  protected final Entry head = new Entry();

	
	public final class Entry {
	  public Object tag;
    public Object key;
		
		private Entry next;
		private Entry prev;		
		private Object content;
				
		public Object getContent() {
			return this.content;
		}

		public void setContent(Object obj) {
			this.content = obj;
		}
		
		private Entry() {
			this.next = this;
			this.prev = this;
		}
		
		/**
		 * Splices the new entry directly after head, so it becomes first.
		 */
		private Entry(Object content) {
			this.content = content;
			this.prev = head;
      this.next = head.next;
			this.prev.next = this;
			this.next.prev = this;
		}
		
		public void toFront() {
			this.next.prev = this.prev;
			this.prev.next = this.next;
			this.prev = head;
      this.next = head.next;
			this.prev.next = this;
			this.next.prev = this;
		}
		
		public void toEnd() {
			this.next.prev = this.prev;
			this.prev.next = this.next;
			this.prev = head.prev;
      this.next = head;
			this.prev.next = this;
			this.next.prev = this;
		}
		
		/**
		 * Neighbours skip this entry, but its own next and prev pointers are left unchanged.
		 */
		public void remove() {
			this.next.prev = this.prev;
			this.prev.next = this.next;			
		}
		
		private void close() {
			this.next.prev = this.prev;
			this.prev.next = this.next;
			this.next = this;
			this.prev = this;
		}		
		
		public boolean isFirst() {
      return head.next == this;
		}
		
		public boolean isLast() {
      return head.prev == this;
		}
	}
	
	public Entry getFirst() {
    return head.next == head ? null : head.next;
	}
	
	public Entry getLast() {
    return head.prev == head ? null : head.prev;
	}
	
	public Entry entryForObject(Object obj) {
		Entry e = head.next;
		// Scans from the front and stops on reaching the sentinel again; obj must be non-null.
		while (e != head) {
			if (obj.equals(e.getContent())) {
				return e;
			}
			e = e.next;
		}
		return null;
	}

	public Entry newEntry(Object obj) {
		return new Entry(obj);
	}	

	/**
	 * Joins the first and last entries to each other and loops the sentinel to itself, so getFirst
	 * returns null.
	 */
	public void clear() {
		head.close();
	}

}
