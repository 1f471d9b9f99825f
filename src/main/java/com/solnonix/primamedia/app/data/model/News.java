/*
 * Holds one news item as it is read from JSON; favorites store the whole object, with Category as
 * its only non-final field.
 */
package com.solnonix.primamedia.app.data.model;

import java.util.ArrayList;

public class News {

    public final String id = null;

    public final String Url = null;

    public final String Title = null;

    public final String Subtitle = null;

    public final String Date = null;

    public final String Image = null;

    public final String Image266x136 = null;

    /**
     * The favorites code turns this number into a string to look up Category.
     */
    public final Integer CategoryId = 0;

    public final Integer SubjectId = 0;

    public final Boolean IsMain = false;

    public final Boolean IsPhotos = false;

    public final Boolean IsUrgentlyMark = false;

    public final Boolean IsLightningMark = false;

    public final Integer CountPhoto = 0;

    public final String PubDate = null;

    public final String Content = null;

    public final String CommUrl = null;

    public final String CommCount = null;

    public final String Video = null;

    /**
     * Holds the item's pictures, each an address with a description.
     */
    public final ArrayList<NewsImage> Images = null;

    /**
     * Non-final so that FavoritesManager.addToFavorites can set it before it serializes the item.
     */
    public Category Category;
}
