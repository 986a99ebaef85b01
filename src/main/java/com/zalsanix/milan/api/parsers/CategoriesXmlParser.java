/*
 * Reads a categories XML feed into top-level categories keyed by a unique display order, with
 * sub-categories attached as children. Each category element fills the shared currentCategory
 * through text listeners. When it closes, a category with parent id 0 is stored in the TreeMap and
 * its key recorded; any other is held aside as a sub-category. When the root element closes, each
 * held sub-category is appended to the children of every stored top-level category whose id
 * matches its parent id. The helper lists are emptied before parse returns, so only the map
 * carries results.
 */
package com.zalsanix.milan.api.parsers;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zalsanix.milan.api.pojo.Category;

import java.util.ArrayList;
import java.util.TreeMap;

public class CategoriesXmlParser extends BaseFeedParser {

    private static final String CATEGORIES = "categories";
    private static final String CATEGORY = "category";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String PARENT_ID = "parent_id";
    private static final String CAT_ICON = "category_icon_url";
    private static final String DISPLAY_ORDER = "display_order";

    /**
     * Keyed by adjusted display order, so iterating the TreeMap yields top-level categories in
     * ascending display order.
     */
    private TreeMap<Integer, Category> categories;
    private Category currentCategory;

    private ArrayList<Category> sub_categories;
    /**
     * Map keys of the top-level categories in document order, used by the root end listener to
     * look them up.
     */
    private ArrayList<Integer> parent_order_ids;

    public CategoriesXmlParser(String feedUrl, Context context, String login, String password) {
        super(feedUrl, context, login, password);
    }

    public TreeMap<Integer, Category> parse() {
        categories = new TreeMap<Integer, Category>();
        sub_categories = new ArrayList<Category>();
        parent_order_ids = new ArrayList<Integer>();
        currentCategory = new Category();

        RootElement root = new RootElement(CATEGORIES);
        // Runs once after every category element has closed, so sub-categories may appear before
        // their parents in the document. If parsing fails before the root closes, no children are
        // attached.
        root.setEndElementListener(new EndElementListener() {
            public void end() {
                for (Category sub_cat : sub_categories) {
                    for (Integer parent_order_id : parent_order_ids) {
                        if (categories.get(parent_order_id).getId() == sub_cat.getParent_id()) {
                            categories.get(parent_order_id).getChildren().add(sub_cat);
                        }
                    }
                }
            }
        });
        Element category = root.getChild(CATEGORY);
        category.setEndElementListener(new EndElementListener() {

            public void end() {
                // Collision handling: with display orders 3, 3, 4 in that order, the entries land
                // at keys 3, 4, 5. The adjusted value is also written back, so the stored
                // category's display order matches its key.
                if (currentCategory.getParent_id() == 0) {
                    int displayOrder = currentCategory.getDisplay_order();
                    while (categories.containsKey(displayOrder)) {
                        displayOrder += 1;
                    }
                    currentCategory.setDisplay_order(displayOrder);
                    categories.put(displayOrder, currentCategory.clone());
                    parent_order_ids.add(displayOrder);
                } else {
                    sub_categories.add(currentCategory.clone());
                }
                currentCategory = new Category();
            }
        });
        Element id = category.getChild(ID);
        Element parent_id = category.getChild(PARENT_ID);
        Element name = category.getChild(NAME);
        Element icon = category.getChild(CAT_ICON);
        Element display_order = category.getChild(DISPLAY_ORDER);


        id.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentCategory.setId(body);
            }
        });

        parent_id.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentCategory.setParent_id(body);
            }
        });

        name.setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                currentCategory.setName(body);
            }
        });
        icon.setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                currentCategory.setCategory_icon_url(body);
            }
        });

        display_order.setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                currentCategory.setDisplay_order(body);
            }
        });

        try {
            Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }
        sub_categories.clear();
        parent_order_ids.clear();
        return categories;
    }
}
