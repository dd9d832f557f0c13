package com.iflytek.hydra.framework.plugin.additional.contacts;

import java.util.ArrayList;
import java.util.List;

/** A picked contact as the page gets it (JSON by field name). */
public class Contact {
    private String name;
    private List<String> phones = new ArrayList<>();

    public Contact(String name) {
        this.name = name;
    }

    public void addPhone(String phone) {
        phones.add(phone);
    }

    @Override
    public String toString() {
        return "Contact{name=" + name + ", phones=" + phones + "}";
    }
}
