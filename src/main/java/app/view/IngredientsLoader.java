/*
 * Turns the saved shopping-list file into a JSONObject for the recipe screen. The file is found
 * from the package name of the Context held since construction.
 */
package app.view;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class IngredientsLoader {
    private final Context context;

    public IngredientsLoader(Context context) {
        this.context = context;
    }

    // Reads the shopping list that RecipeActivity writes; an empty list while there is none.
    public JSONObject load() {
        String text = "{\"IngredientsNew\":[]}";
        File file = new File("data/data/" + context.getPackageName() + "/shoplist.json");
        try (Scanner scanner = new Scanner(file, "UTF-8")) {
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // file; an empty file throws NoSuchElementException and the default stays.
            text = scanner.useDelimiter("\\A").next();
        } catch (IOException | NoSuchElementException e) {
            // No list saved yet
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
            // Unparsable text gives an object with no IngredientsNew key at all.
            return new JSONObject();
        }
    }
}
