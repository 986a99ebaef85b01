/*
 * Holds one node of a category tree built from feed text, where each category owns a list of its
 * child categories. The string setters go through FeedValues.toInt, so an id or order that does
 * not parse becomes 0. Both cloning and parceling carry the children. The clone copies the list
 * but shares the child objects, while the Parcel form writes the whole subtree recursively.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A category of offers and locations. A parent id of 0 marks a top-level category; the pseudo
 * categories made by the app have negative ids.
 */
public class Category implements Parcelable, Cloneable {

	private int id;
	private int parent_id;
	private String name = "";
	private String category_icon_url;
	private int display_order;
	private ArrayList<Category> children = new ArrayList<Category>();

	public Category() {
	}

	public int getId() {
		return id;
	}

	public void setId(String id) {
		// Text such as " 42 " is trimmed to 42, while "abc" or null gives 0.
		this.id = FeedValues.toInt(id);
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getParent_id() {
		return parent_id;
	}

	public void setParent_id(String parent_id) {
		// A missing or unparseable parent id gives 0, which marks the category as top-level.
		this.parent_id = FeedValues.toInt(parent_id);
	}

	public int getDisplay_order() {
		return display_order;
	}

	public void setDisplay_order(String display_order) {
		this.display_order = FeedValues.toInt(display_order);
	}

	public void setDisplay_order(int display_order) {
		this.display_order = display_order;
	}

	public String getCategory_icon_url() {
		return category_icon_url;
	}

	public void setCategory_icon_url(String category_icon_url) {
		this.category_icon_url = category_icon_url;
	}

	public ArrayList<Category> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public Category clone() {
		try {
			Category copy = (Category) super.clone();
			// The copy gets a new list holding the same Category objects. Adding to
			// copy.getChildren() leaves the original's list alone, but editing a child changes it
			// in both.
			copy.children = new ArrayList<Category>(children);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(parent_id);
		out.writeString(name);
		out.writeString(category_icon_url);
		out.writeInt(display_order);
		// Each child is written through its own writeToParcel, so the whole subtree is sent.
		// createFromParcel must read the fields in this same order.
		out.writeTypedList(children);
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			Category category = new Category();
			category.id = in.readInt();
			category.parent_id = in.readInt();
			category.name = in.readString();
			category.category_icon_url = in.readString();
			category.display_order = in.readInt();
			// CREATOR refers to itself here, which works because the field is set before any
			// parcel is read. It rebuilds the children recursively.
			category.children = in.createTypedArrayList(CREATOR);
			return category;
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
