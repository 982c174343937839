/*
 * Mutable holder for an operator logo, a theme name, four color strings and an active flag, filled
 * through setters. Only toString reads the fields back. It prints each field as "label = value" on
 * its own line, with the logo labelled operator_logo, and leaves out active.
 */
package com.lorranix.ngplayer.model;

public class ChannelTheme {

    private String operatorLogo;
    private String theme;
    private String color1;
    private String color2;
    private String color3;
    private String color4;
    private Boolean active;

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setOperatorLogo(String operatorLogo) {
        this.operatorLogo = operatorLogo;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public void setColor1(String color1) {
        this.color1 = color1;
    }

    public void setColor2(String color2) {
        this.color2 = color2;
    }

    public void setColor3(String color3) {
        this.color3 = color3;
    }

    public void setColor4(String color4) {
        this.color4 = color4;
    }

    @Override
    public String toString(){
        return "operator_logo = " + operatorLogo + "\n" + "theme = " + theme + "\n" + "color1 = " + color1 + "\n" + "color2 = " + color2 + "\n" +"color3 = " + color3 + "\n" +"color4 = " + color4 + "\n";
    }
}
