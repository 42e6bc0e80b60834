/*
 * Describes one map layer: its names, WFST feature type, JavaScript text, visibility and
 * base-layer flags, and a list of URLs. The three constructors differ only in which fields come
 * from arguments; any field not passed in defaults to 0, empty or false.
 */
package dk.evbefen.gismo.data;

import java.util.ArrayList;

public class LayerInfo
{
    //// Layer info
    public int WFSTFeatureType;
    public ArrayList<String> Urls;
    public String JavaScript;
    public boolean IsVisible;
    public boolean IsBaseLayer;
    public String VarName;
    public String Name;
    ////

    //// Constructor
    public LayerInfo(String name)
    {
        this.WFSTFeatureType=0;
        this.Urls=new ArrayList<String>();
        this.JavaScript="";
        this.IsVisible=false;
        this.IsBaseLayer=false;
        this.VarName="";
        this.Name=name;
    }

    //// Constructor
    public LayerInfo(String name,int wfst)
    {
        this.Urls=new ArrayList<String>();
        this.JavaScript="";
        this.IsVisible=false;
        this.IsBaseLayer=false;
        this.VarName="";
        this.Name=name;
        this.WFSTFeatureType=wfst;
    }

    //// Constructor
    public LayerInfo(String varname,String name,int wfst,String javascript,boolean is_base_layer,boolean visible,String url)
    {
        this.Urls=new ArrayList<String>();
        this.VarName=varname;
        this.Name=name;
        this.WFSTFeatureType=wfst;
        this.JavaScript=javascript;
        this.IsBaseLayer=is_base_layer;
        this.IsVisible=visible;

        // Save urls, split on commas
        if(url.indexOf(",")>-1)
        {
            // When commas are present, each piece becomes an entry with its single quotes removed,
            // so 'a','b' gives a and b.
            String[] urls=url.split(",");

            for(String u:urls)
            {
                this.Urls.add(u.replace("'", ""));
            }
        }
        else
        {
            // Without a comma, the value is stored unchanged, quotes included; a null url has
            // already thrown NullPointerException at indexOf.
            this.Urls.add(url);
        }
    }

    @Override
    public String toString()
    {
        return(this.Name);
    }
}
