/*
 * A plain holder for one stat object, filled field by field through its setters when StatObjects
 * parses a server answer. Id, name and coordinates can be read back, while type, code and image
 * only have setters.
 */
package com.app.rtt.reports;

/** A fixed object whose visits the stat report counts. */
public class StatObject {

    private int id;
    private int type;
    /**
     * Text fields start empty rather than null, so an object that was never given a name reads
     * back "".
     */
    private String code = "";
    private String name = "";
    private String image = "";
    private double lat;
    private double lon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
