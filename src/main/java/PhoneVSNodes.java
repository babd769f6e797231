/**
 * Holds four server slots as parallel arrays indexed by slot, with a filled-in slot 0 and "empty"
 * placeholders in the others. The getters return the arrays themselves, so callers index them
 * directly. setVSNode overwrites every field of an in-range slot and always sets its RTSP port to
 * 8554.
 */
public class PhoneVSNodes {
    
    private String[] sNodes = {"VS DVR demo","empty","empty","empty"};
    private String[] sVSIPs = {"dvr.demo.example","","",""};
    private String[] sRTSPPorts = {"8556","8554","8554","8554"};
    private String[] sHttpPorts = {"82","80","80","80"};
    private String[] sUserIds = {"operator","operator","operator","operator"};
    private String[] sPwds = {"operator","operator","operator","operator"};  
    
    public String[] getNodesNames() { return sNodes; }
    public String[] getVSIPs() { return sVSIPs; }
    public String[] getRtspPorts() { return sRTSPPorts; }
    public String[] getHttpPorts() { return sHttpPorts; }
    public String[] getUserIds() { return sUserIds; }
    public String[] getPasswords() { return sPwds; }
    
    public void setVSNode(int i,String name,String ip,String port,String uid,String pwd) {
      if (i>=0 && i<sNodes.length) {
        sNodes[i]=name;
        sVSIPs[i]=ip;
        sRTSPPorts[i]="8554";
        sHttpPorts[i]=port;
        sUserIds[i]=uid;
        sPwds[i]=pwd;
      }
      System.out.println("en setVSNode index "+ i +": "+sNodes[i]+", "+sVSIPs[i]+", "+sHttpPorts[i]+", "+sRTSPPorts[i]+", "+sUserIds[i]);
    }
}
