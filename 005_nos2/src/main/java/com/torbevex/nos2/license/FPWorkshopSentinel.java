/*
 * Checks licences on a Sentinel HASP key. Each of five Hasp handles is bound to one feature id and
 * is logged in with the shared vendor code. After each login, the handle's last error is passed to
 * EmitError, which prints a message and reports success only for status 0. Logins and logouts work
 * on separate handles, so each feature is opened and closed independently. GetSessionInfoFPW reads
 * from the handle that LoginFpWorkshop logs in.
 */
package com.torbevex.nos2.license;

import Aladdin.Hasp;

public class FPWorkshopSentinel {

    /**
     * Each handle is tied to one feature id when it is built. Only the Login and Logout methods
     * with the matching suffix use it.
     */
    private Hasp hasp_fpw = new Hasp(698L);
    private Hasp hasp_fpwz = new Hasp(699L);
    private Hasp hasp_fpwd = new Hasp(694L);
    private Hasp hasp_fpwac = new Hasp(692L);
    private Hasp hasp_fpwtt = new Hasp(693L);


    /**
     * All five logins share this value. If the key rejects it, getLastError returns 22, which
     * EmitError prints as an invalid vendor code.
     */
    private final String vendorCode = "VENDOR_CODE_PLACEHOLDER";

    private final String scopeFpWorkshop = new String( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                                           + "<haspscope>"
                                           + "<feature id=\"698\" />"
                                           + "</haspscope>" );

    private final String scopeFpWorkshopZoomer = new String( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                                           + "<haspscope>"
                                           + "<feature id=\"699\" />"
                                           + "</haspscope>" );

    private final String scopeFpWorkshopDriver = new String( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                                           + "<haspscope>"
                                           + "<feature id=\"694\" />"
                                           + "</haspscope>" );

    /**
     * Format template for getSessionInfo. It asks for the key's id and type, plus the id of each
     * feature, under a hasp_info root.
     */
    private final String infoFpWorkshop = new String( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                                            + "<haspformat root=\"hasp_info\">"
                                            + "<hasp>"
                                            + "<attribute name=\"id\" />"
                                            + "<attribute name=\"type\" />"
                                            + "<feature>"
                                            + "<attribute name=\"id\" />"
                                            + "</feature>"
                                            + "</hasp>"
                                            + "</haspformat>" );

    private final String infoFpWorkshopSession = new String("<haspformat format=\"sessioninfo\" />");

    public boolean LoginFpWorkshop() {
        boolean ret_val = false;

        // The result of login is read back through getLastError on the next line, before any other
        // call on this handle can replace it.
        hasp_fpw.login( vendorCode );

        int status = hasp_fpw.getLastError();

        // The boolean returned to the caller comes only from EmitError, so a false result has
        // already printed its reason.
        ret_val = EmitError( status , "FPW" );

        return ret_val;
    }

    public boolean LoginFpWorkshopDriver() {
        boolean ret_val = false;

        hasp_fpwd.login( vendorCode );

        int status = hasp_fpwd.getLastError();

        ret_val = EmitError( status , "driver" );

        return ret_val;
    }

    public boolean LoginFpWorkshopZoomer() {
        boolean ret_val = false;

        hasp_fpwz.login( vendorCode );

        int status = hasp_fpwz.getLastError();

        ret_val = EmitError( status , "zoomer" );

        return ret_val;
    }

    public boolean LoginFpWorkshopAccess() {
        boolean ret_val = false;

        hasp_fpwac.login( vendorCode );

        int status = hasp_fpwac.getLastError();

        ret_val = EmitError( status , "access control" );

        return ret_val;
    }

    public boolean LoginFpWorkshopTimetrack() {
        boolean ret_val = false;

        hasp_fpwtt.login( vendorCode );

        int status = hasp_fpwtt.getLastError();

        ret_val = EmitError( status , "timetrack" );

        return ret_val;
    }

    /**
     * Maps a login status to a printed message and returns true only for 0. Every other code
     * fails, including unlisted ones caught by default. sType appears only in the success message.
     * Example: status 31 prints the feature-not-found text and returns false.
     */
    private boolean EmitError( int status , String sType ) {
        boolean ret_val = false;
        switch ( status ) {
            case 0:
                System.out.println( "Login to " + sType + " OK");
                ret_val = true;
                break;
            // Codes 7 and 14 print the same key-not-found text, so the output does not tell them
            // apart.
            case 7:
                System.out.println( "Sentinel key not found");
                break;
            case 11:
                System.out.println( "outdated driver version or no driver installed");
                break;
            case 14:
                System.out.println( "Sentinel key not found");
                break;
            case 22:
                System.out.println( "invalid vendor code");
                break;
            case 31:
                System.out.println( "Desiderd feature not found");
                break;

            default:
                System.out.println( "login to default feature failed");
        }
        return ret_val;
    }

    public String GetSessionInfoFPW() {
        // Returns the XML that getSessionInfo produces for the infoFpWorkshop template and also
        // echoes it to standard output.
        String session_info = hasp_fpw.getSessionInfo(infoFpWorkshop);
        System.out.println(session_info);
        return session_info;
    }

    public void LogoutFpWorkshop() {
        // The OK message is printed before logout is called. No error status is read afterwards,
        // so the message appears whatever logout does.
        System.out.println( "Logout FP WORKSHOP OK");
        hasp_fpw.logout();
    }

    public void LogoutFpWorkshopZoomer() {
        System.out.println( "Logout  FP WORKSHOP ZOOMER OK");
        hasp_fpwz.logout();
    }

    public void LogoutFpWorkshopDriver() {
        System.out.println( "Logout  FP WORKSHOP DRIVER OK");
        hasp_fpwd.logout();
    }

    public void LogoutFpWorkshopAccess() {
        System.out.println( "Logout FP WORKSHOP ACCESS CONTROL OK");
        hasp_fpwac.logout();
    }
    
    public void LogoutFpWorkshopTimetrack() {
        System.out.println( "Logout FP WORKSHOP TIME TRACK OK");
        hasp_fpwtt.logout();
    }
}
