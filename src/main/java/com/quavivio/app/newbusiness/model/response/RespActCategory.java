/*
 * The list is wrapped in a nested Data object, so callers read getData().getCategories(); either
 * level is null when the answer lacks it.
 */
package com.quavivio.app.newbusiness.model.response;

import com.quavivio.app.all.bean.ActCategory;

import java.util.ArrayList;

/**
 * The answer to the event-category request: data.categories.
 */
public class RespActCategory extends RespBase {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private ArrayList<ActCategory> categories;

        public ArrayList<ActCategory> getCategories() {
            return categories;
        }
    }
}
