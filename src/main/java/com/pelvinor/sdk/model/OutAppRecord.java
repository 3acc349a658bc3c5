/*
 * Keeps a list of projects, each with a package name, a set of beacon ids, a notification id and a
 * push interval, and hands out notification ids that no project in the list already uses.
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class OutAppRecord {
    public class Project {
        /**
         * Sets pushInterval to 300000 ms (1000 × 60 × 5), replacing the -1 from its initializer;
         * packageId keeps -1 as its unset value.
         */
        public Project() {
            packageName = "";
            beaconList = new HashSet<String>();
            pushInterval = 1000L * 60 * 5; //default 300 seconds
        }
        
        @SerializedName("packageName")
        public String packageName;

        @SerializedName("beaconList")
        public Set<String> beaconList = new HashSet<String>();

        @SerializedName("packageNotifId")
        public int packageId = -1;

        @SerializedName("pushInterval")
        public long pushInterval = -1;
    }
    
    @SerializedName("project")
    public List<Project> project = new ArrayList<Project>();
    
    public OutAppRecord() {
        project = new ArrayList<Project>();
    }
    
    /**
     * Draws random ints until one is not 0 and is not used by any project as packageId. Negative
     * values are allowed.
     */
    public int generatePackageId() {
        // Each pass builds a new Random. With an empty project list, only 0 is rejected. The
        // returned id is not stored, so two calls made before either id is assigned could return
        // the same value.
        int id;
        boolean exist;
        do {
            id = new Random().nextInt();
            exist = false;
            for(Project p : project) {
                if(p.packageId == id) {
                    exist = true;
                    break;
                }
            }
            
            if(id == 0) {
                exist = true;
            }
        } while(exist);
        
        return id;
    }
}
