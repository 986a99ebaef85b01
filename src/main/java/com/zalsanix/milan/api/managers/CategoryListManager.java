/*
 * Holds the category data for the app: a root list and a TreeMap of the top-level categories
 * ordered by their display order. The loader sets the list and then appends to the same list
 * object through getCategoryList. getHasList and getHasTree are worked out on each call, so they
 * reflect those later appends. The destroy methods drop the references, and destroyInstance also
 * drops the singleton.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Category;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Category List Manager (singleton): the root category list and the tree of top level categories
 * keyed by display order.
 *
 */
public class CategoryListManager {

	/**
	 * These fields are not volatile and the accessors are not synchronized.
	 */
	private ArrayList<Category> categoryList;
	private TreeMap<Integer, Category> categoryTree;
	private static CategoryListManager instance = null;

	/**
	 * Singleton constructor
	 */
	private CategoryListManager(){
		categoryList = null;
		categoryTree = null;
	}

	/**
	 * Singleton creation method
	 * @return An instance of itself
	 */
	public static synchronized CategoryListManager getInstance(){
		if(instance==null)
			instance = new CategoryListManager();

		return instance;
	}

	/**
	 * Set the root category list. The list itself is kept, not a copy: the loader appends the real
	 * categories to it through getCategoryList after setting it.
	 * @param categories List of the root categories
	 */
	public void setCategoryList(ArrayList<Category> categories){
		// Later changes the caller makes to this list are seen by every reader.
		categoryList = categories;
	}

	public ArrayList<Category> getCategoryList(){
		return categoryList;
	}

	/**
	 * Return whether there's a list of categories to show, as the list stands now
	 * @return boolean true if there's a non-empty list, false otherwise
	 */
	public boolean getHasList(){
		// This is worked out on each call, so items appended after setCategoryList count.
		return categoryList != null && !categoryList.isEmpty();
	}

	public void setCategoryTree(TreeMap<Integer, Category> tree){
		// The keys are display positions. A TreeMap iterates them in ascending order.
		categoryTree = tree;
	}

	public TreeMap<Integer, Category> getCategoryTree(){
		return categoryTree;
	}

	public boolean getHasTree(){
		return categoryTree != null && !categoryTree.isEmpty();
	}

	/**
	 * Remove the reference to the category list, so it can be garbage collected
	 */
	public void destroyList(){
		// Only the list is cleared; the tree stays.
		categoryList = null;
	}

	/**
	 * Remove the reference to the category tree, so it can be garbage collected
	 */
	public void destroyTreeMap(){
		categoryTree = null;
	}

	/**
	 * Method to destroy the singleton and remove all the properties inside
	 */
	public static synchronized void destroyInstance(){
		// The next getInstance call builds a new, empty manager. Anyone still holding the old
		// instance sees null data.
		if(instance!=null)
		{
			instance.categoryList = null;
			instance.categoryTree = null;
		}

		instance = null;
	}

}
