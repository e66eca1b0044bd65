/*
 * Group loader whose search directories start empty and grow one at a time, without duplicates.
 */
package it.zalvador.chimaera.formatting.stringtemplate;

import java.util.ArrayList;

import org.antlr.stringtemplate.CommonGroupLoader;
import org.antlr.stringtemplate.StringTemplateErrorListener;

public class AdditiveCommonGroupLoader extends CommonGroupLoader {

    public AdditiveCommonGroupLoader() {
        super(null);
        dirs = new ArrayList<String>();
    }

    public AdditiveCommonGroupLoader(StringTemplateErrorListener errors) {
        super(errors);
        dirs = new ArrayList<String>();
    }

    /**
     * Synchronized so the check and add act as one step; returns true only when the directory was
     * new, which tells Formatter to register the loader again.
     */
    public synchronized boolean addDirIfNotAlreadyAdded(String dir) {
        if (! dirs.contains(dir)) {
            return dirs.add(dir);
        }
        return false;
    }

}
