package edu.valdezo.ssec.librealearth;

import java.util.ArrayList;

/**
 * Holds the cached category list. Its one instance is created when the class loads, so getInstance
 * never returns null.
 */
public class SingletonClass {
    
    // cache the top list of categories; populated the first time it is loaded...
    // Note the top list is really all products in a list of lists; to filter 
    // by category just travers the lists...
    private ArrayList<Category> topList = null;
    
    private volatile static SingletonClass sSoleInstance = new SingletonClass();

    // Note we don't protect against clones when we handle our one instance...
    private SingletonClass() {}

    public static SingletonClass getInstance() {
        return sSoleInstance;
    }

    /**
     * Null until setTopList is called. Callers get the list itself, so changes made through it are
     * seen by every caller.
     */
    public ArrayList<Category> getTopList() {
        return topList;
    }

    public void setTopList(ArrayList<Category> topList) {
        this.topList = topList;
    }
}
