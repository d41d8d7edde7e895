/*
 * Builds the recipe list from the recipes.json asset, one Recipes object per array element in file
 * order, and returns whatever was read before any failure.
 */
package app.view;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

public class RecipeLoader {
    private final Context context;

    public RecipeLoader(Context context) {
        this.context = context;
    }

    // Reads the recipes that ship with the app; each one is given its position in the list.
    public ArrayList<Recipes> load() {
        ArrayList<Recipes> recipes = new ArrayList<>();
        try (InputStream in = context.getAssets().open("recipes.json")) {
            // One \\A-delimited token is the whole stream, which is parsed as a top-level JSON
            // array.
            JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Recipes recipe = new Recipes();
                // A missing number, title, ingredients, steps or nutrition throws JSONException,
                // which ends the loop and leaves only the earlier recipes in the list.
                recipe.number = obj.getInt("number");
                recipe.title = obj.getString("title");
                recipe.ingredients = obj.getString("ingredients");
                recipe.steps = obj.getString("steps");
                recipe.nutrition = obj.getString("nutrition");
                // The opt getters give 0 or an empty string when category, uid or author is
                // absent.
                recipe.category = obj.optInt("category");
                recipe.uid = obj.optString("uid");
                recipe.author = obj.optString("author");
                recipe.index = i;
                recipes.add(recipe);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return recipes;
    }
}
