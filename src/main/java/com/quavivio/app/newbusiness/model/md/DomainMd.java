package com.quavivio.app.newbusiness.model.md;

public class DomainMd {
    private static final String UAT_CARTRACKING_HOST_DEFAULT = "staging-tracking.example";
    private static final String UAT_COMMUNITY_HOST_DEFAULT = "staging-community.example";
    private static final String UAT_COMMUNITY_PICUP_DEFAULT = "staging-upload.example";
    private static final String PRD_CARTRACKING_HOST_DEFAULT = "tracking.example";
    private static final String PRD_COMMUNITY_HOST_DEFAULT = "community.example";
    private static final String PRD_COMMUNITY_PICUP_DEFAULT = "upload.example";
    /**
     * Shared instance; it stays null until getInstance first runs.
     */
    private static DomainMd mDomainMd=null;

    private boolean isUatNetwork=false;

    private String cartrackingHost;
    private String communityHost;
    private String communityPicup;

    /**
     * Being static synchronized, two threads making the first call at the same time cannot create
     * two instances.
     */
    public synchronized static DomainMd getInstance() {
        if (mDomainMd == null) {
            mDomainMd = new DomainMd();
            mDomainMd.setUatNetwork(false);
        }
        return mDomainMd;
    }

    private DomainMd() {
    }

    public boolean isUatNetwork() {
        return isUatNetwork;
    }

    public DomainMd setUatNetwork(boolean uatNetwork) {
        isUatNetwork = uatNetwork;
        if(isUatNetwork){
            cartrackingHost="http://"+UAT_CARTRACKING_HOST_DEFAULT+"/";
            communityHost="http://"+UAT_COMMUNITY_HOST_DEFAULT+"/";
            communityPicup="http://"+UAT_COMMUNITY_PICUP_DEFAULT+"/";
        }else{
            cartrackingHost="http://"+PRD_CARTRACKING_HOST_DEFAULT+"/";
            communityHost="http://"+PRD_COMMUNITY_HOST_DEFAULT+"/";
            communityPicup="http://"+PRD_COMMUNITY_PICUP_DEFAULT+"/";
        }
        return this;
    }

    public String getCartrackingHost() {
        return cartrackingHost;
    }

    public void setCartrackingHost(String cartrackingHost) {
        this.cartrackingHost = cartrackingHost;
    }

    public String getCommunityHost() {
        return communityHost;
    }

    public void setCommunityHost(String communityHost) {
        this.communityHost = communityHost;
    }

    public String getCommunityPicup() {
        return communityPicup;
    }

    public void setCommunityPicup(String communityPicup) {
        this.communityPicup = communityPicup;
    }
}
