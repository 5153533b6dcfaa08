/*
 * A lazily created, process-wide list of remote_info entries; getInstance uses double-checked
 * locking on a volatile field.
 */
package net.jallanor.PCAny.jallanor;

import java.util.ArrayList;
import java.util.Iterator;

public class remote_list {
	
	private static volatile remote_list instance =null;
	  public static remote_list getInstance(){
	        if (instance == null ){
	            synchronized (remote_list.class) {
	                if (instance == null) {
	                    instance = new remote_list();
	                }
	            }
	        }
	        return instance;
	    }
	
	ArrayList<remote_info>  lists  = new ArrayList<remote_info> ();

	/**
	 * Returns an iterator over the live list, so calling addList or clearList during iteration can
	 * make the next call to next throw ConcurrentModificationException.
	 */
	public Iterator<remote_info> getLists() {
		return lists.iterator();
	}
	public void setLists(ArrayList<remote_info> lists) {
		this.lists = lists;
	}
	public void addList(remote_info info){
		lists.add(info);
	}
	   public void clearList()
	    {
		   lists.clear();
	    }
	/**
	 * Throws IndexOutOfBoundsException for an id outside 0 to size - 1.
	 */
	public remote_info getAt(int id){
		return lists.get(id);
	}
	
}
