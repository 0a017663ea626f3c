/*
 * Immutable pair of an image resource id and a display name for one list row.
 */
package com.torvato.ui.homemonitor;

public class HomeItem {
    private int listImage;
    private String listName;

    public HomeItem(int _listImage, String _listName) {
        listImage = _listImage;
        listName = _listName;
    }
    public int getImage(){return listImage;}
    public String getName(){return listName;}
}
