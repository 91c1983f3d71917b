/*
 * Declares a template message; enum constants use their name as code, others use toString().
 */
package com.prilalix.frame.wx.mp.dto;

public interface MpTemplateInfo {

    String getText();

    default String getCode() {
        return (this instanceof Enum) ? ((Enum) this).name() : this.toString();
    }

    default String getWxCode() {
        return null;
    }

    String getArgs();
}
