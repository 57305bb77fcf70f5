/*
 * Holds an ordered list of Theme objects, records when the list was built, and finds the theme
 * flagged as default. Each constructor fills the list first and sets mDate last. The varargs
 * constructors skip null arrays and null entries; the JSON constructor converts every element and
 * fails on the first bad one.
 */
package br.com.lanlelio.smartcanvas.models.themes.collections;

import br.com.lanlelio.smartcanvas.models.themes.Theme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Themes extends ArrayList<Theme> implements Serializable {
    private static final long serialVersionUID = 7994336015397164796L;
    private Date mDate;

    public Themes() {
        super();
        this.mDate = new Date();
    }

    public Themes(Theme... themes) {
        super();
        if (themes != null) {
            for (Theme theme : themes) {
                if (theme != null) {
                    add(theme);
                }
            }
        }
        this.mDate = new Date();
    }

    public Themes(Themes... themesList) {
        super();
        if (themesList != null) {
            for (Themes themes : themesList) {
                if (themes != null) {
                    addAll(themes);
                }
            }
        }
        this.mDate = new Date();
    }

    /**
     * Presizes the backing array to the JSON length; a non-object element makes getJSONObject
     * throw JSONException, so no partial list is returned.
     */
    public Themes(JSONArray jsonThemes) throws JSONException {
        super(jsonThemes.length());
        for (int i = 0; i < jsonThemes.length(); i++) {
            JSONObject jsonTheme = jsonThemes.getJSONObject(i);
            Theme theme = new Theme(jsonTheme);
            this.add(theme);
        }
        this.mDate = new Date();
    }

    public Date getDate(){
        return this.mDate;
    }

    /**
     * Scans in list order and returns the first flagged theme, or null when none is flagged or the
     * list is empty.
     */
    public Theme getDefaultTheme() {
        for (Theme theme : this) {
            if (theme.isDefaultTheme())
                return theme;
        }

        return null;
    }
}
