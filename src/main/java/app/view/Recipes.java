/*
 * Serializable recipe record; a list of them travels as an intent extra into the recipe screen.
 */
package app.view;

import java.io.Serializable;

public class Recipes implements Serializable {
    public int number;
    public String title;
    public String ingredients;
    public String steps;
    public String nutrition;
    public int category;
    public String uid = "";
    public String author = "";
    public int index;
}
