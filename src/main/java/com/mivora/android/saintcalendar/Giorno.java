package com.mivora.android.saintcalendar;

import java.util.LinkedList;

/**
 * One day's saint as read from a site: name, date of death, description, image URL, the other
 * saints as an HTML list, and the day's list of saints (url, name prefix, name).
 */
public class Giorno {
    private String nome;
    private String data;
    private String descrizione;
    /**
     * This is "" rather than null when UtilsES finds no image, and the page then shows no image
     * paragraph.
     */
    private String immagine;
    /**
     * This is HTML, and ExtendedWikiHelper puts it into the page unescaped.
     */
    private String altrisanti;
    /**
     * Each inner list holds url, name prefix and name, as filled by UtilsES. It has no getter.
     */
    private LinkedList<LinkedList<String>> santiMatrix;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getImmagine() {
        return immagine;
    }

    public void setImmagine(String immagine) {
        this.immagine = immagine;
    }

    public String getAltrisanti() {
        return altrisanti;
    }

    public void setAltrisanti(String altrisanti) {
        this.altrisanti = altrisanti;
    }

    public void setSantiMatrix(LinkedList<LinkedList<String>> santiMatrix) {
        this.santiMatrix = santiMatrix;
    }
}
