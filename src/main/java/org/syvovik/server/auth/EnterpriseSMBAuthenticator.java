package org.syvovik.server.auth;

import java.io.File;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.Oid;
import org.springframework.extensions.config.ConfigElement;
import org.syvovik.server.auth.kerberos.KerberosDetails;
import org.syvovik.server.auth.spnego.NegTokenInit;
import org.syvovik.server.auth.spnego.NegTokenTarg;
import org.syvovik.server.config.InvalidConfigurationException;
import org.syvovik.server.config.ServerConfiguration;
import org.syvovik.smb.server.SMBSrvException;
import org.syvovik.smb.server.SMBSrvSession;

/**
 * Enterprise SMB Authenticator Class
 *
 * <p>The password logons of the local authenticator, plus Kerberos logons inside SPNEGO when the
 * authenticator parameters have a kerberos element:
 *
 * <pre>
 *   &lt;kerberos&gt;
 *     &lt;realm&gt;REALM&lt;/realm&gt;                   (optional, together with kdc)
 *     &lt;kdc&gt;kdc host&lt;/kdc&gt;                     (optional, together with realm)
 *     &lt;principal&gt;cifs/host@REALM&lt;/principal&gt;  (the service principal)
 *     &lt;keytab&gt;path&lt;/keytab&gt;                    (optional, else the default keytab)
 *   &lt;/kerberos&gt;
 * </pre>
 *
 * <p>The realm and kdc become the java.security.krb5.realm and java.security.krb5.kdc system properties.
 * The JDK reads a colon in that kdc value as a list separator, so the KDC must listen on port 88; without
 * realm and kdc the JDK reads krb5.conf, where other ports can be set.
 *
 * <p>The service principal is logged in with JAAS when the authenticator is initialized. A client's
 * Kerberos token is accepted by the action that getKerberosPrivilegedAction() returns, run as the logged
 * in service principal; subclasses supply the action and the post logon processing. SPNEGO is offered
 * when the parameters have a useSPNEGO element.
 */
public class EnterpriseSMBAuthenticator extends LocalAuthenticator {

    // JAAS login module for Kerberos
    private static final String Krb5LoginModule = "com.sun.security.auth.module.Krb5LoginModule";

    // Kerberos service principal name
    protected String m_accountName;

    // JAAS login of the service principal, null when Kerberos is not configured
    private LoginContext m_loginContext;
    private Subject m_loginSubject;

    /**
     * Default constructor
     */
    public EnterpriseSMBAuthenticator() {
    }

    /**
     * Initialize the authenticator
     *
     * @param config ServerConfiguration
     * @param params ConfigElement
     * @exception InvalidConfigurationException Invalid configuration or Kerberos login failure
     */
    @Override
    public void initialize(ServerConfiguration config, ConfigElement params) throws InvalidConfigurationException {
        super.initialize(config, params);

        // SPNEGO is used when asked for
        m_useSPNEGO = params.getChild("useSPNEGO") != null;

        // Kerberos, if configured
        ConfigElement krbConfig = params.getChild("kerberos");
        if (krbConfig != null)
            initKerberos(krbConfig);
    }

    /**
     * Set up Kerberos: the realm and KDC, and the JAAS login of the service principal
     *
     * @param krbConfig ConfigElement
     * @exception InvalidConfigurationException Invalid configuration or login failure
     */
    private void initKerberos(ConfigElement krbConfig) throws InvalidConfigurationException {
        String realm = getChildValue(krbConfig, "realm");
        String kdc = getChildValue(krbConfig, "kdc");
        String principal = getChildValue(krbConfig, "principal");
        String keyTab = getChildValue(krbConfig, "keytab");

        if (principal == null)
            throw new InvalidConfigurationException("Kerberos principal not specified");

        // The JDK needs the realm and KDC together, without them it reads krb5.conf
        if ((realm == null) != (kdc == null))
            throw new InvalidConfigurationException("Kerberos realm and kdc must be specified together");
        if (realm != null) {
            System.setProperty("java.security.krb5.realm", realm);
            System.setProperty("java.security.krb5.kdc", kdc);
        }

        if (keyTab != null && new File(keyTab).isFile() == false)
            throw new InvalidConfigurationException("Kerberos keytab not found, " + keyTab);

        // Log in the service principal from the keytab, as an acceptor only
        Map<String, String> options = new HashMap<>();
        options.put("useKeyTab", "true");
        if (keyTab != null)
            options.put("keyTab", keyTab);
        options.put("principal", principal);
        options.put("storeKey", "true");
        options.put("isInitiator", "false");
        options.put("doNotPrompt", "true");

        AppConfigurationEntry[] entries = { new AppConfigurationEntry(Krb5LoginModule,
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
        Configuration jaasConfig = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return entries;
            }
        };

        try {
            LoginContext loginCtx = new LoginContext("SMBServer", new Subject(), null, jaasConfig);
            loginCtx.login();
            m_loginContext = loginCtx;
            m_loginSubject = loginCtx.getSubject();
        }
        catch (LoginException ex) {
            throw new InvalidConfigurationException("Kerberos login failed for " + principal + ", " + ex.getMessage(), ex);
        }

        // The login module does not check an acceptor's keys, the keytab must hold keys for the principal
        boolean hasKeys = false;
        for (KerberosPrincipal krbPrincipal : m_loginSubject.getPrincipals(KerberosPrincipal.class))
            for (KeyTab keys : m_loginSubject.getPrivateCredentials(KeyTab.class))
                if (keys.getKeys(krbPrincipal).length > 0)
                    hasKeys = true;
        if (hasKeys == false) {
            closeAuthenticator();
            throw new InvalidConfigurationException("Kerberos keytab has no keys for " + principal);
        }

        m_accountName = principal;

        if (hasDebugOutput())
            debugOutput("[SMB] Kerberos service principal " + principal + " logged in");
    }

    /**
     * Return the trimmed text of a child element, null if missing or empty
     *
     * @param elem ConfigElement
     * @param name String
     * @return String
     */
    private static String getChildValue(ConfigElement elem, String name) {
        ConfigElement child = elem.getChild(name);
        if (child == null || child.getValue() == null || child.getValue().trim().isEmpty())
            return null;
        return child.getValue().trim();
    }

    /**
     * Check if Kerberos logons are available, the service principal is logged in
     *
     * @return boolean
     */
    @Override
    protected boolean hasKerberosLogon() {
        return m_loginSubject != null;
    }

    /**
     * Log a user on with a Kerberos token: run the Kerberos action as the service principal, then the
     * post logon processing, and answer with a SPNEGO accept-completed carrying the Kerberos reply
     *
     * @param sess SMBSrvSession
     * @param client ClientInfo
     * @param secBlob SecurityBlob
     * @param negToken NegTokenInit
     * @param respMech Oid, mechanism to name in the response, null for none
     * @return AuthStatus
     * @exception SMBSrvException Logon failure
     */
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected AuthStatus doKerberosLogon(SMBSrvSession sess, ClientInfo client, SecurityBlob secBlob, NegTokenInit negToken, Oid respMech)
            throws SMBSrvException {

        // Kerberos is only available through a subclass action
        PrivilegedAction action = getKerberosPrivilegedAction(negToken);
        if (action == null) {
            if (hasDebugOutput())
                debugOutput("[SMB] Kerberos logon not available");
            return AuthStatus.DISALLOW;
        }

        // Accept the client's token as the service principal
        Object result = Subject.doAs(m_loginSubject, action);
        if (result instanceof KerberosDetails == false) {
            if (hasDebugOutput())
                debugOutput("[SMB] Kerberos logon failed");
            throw new SMBSrvException(StatusLogonFailure);
        }
        KerberosDetails krbDetails = (KerberosDetails) result;

        if (hasDebugOutput())
            debugOutput("[SMB] Kerberos logon " + krbDetails);

        client.setUserName(krbDetails.getUserName());
        client.setDomain(krbDetails.getUserRealm());
        client.setLogonType(ClientInfo.LogonType.Normal);

        // Subclass processing, such as setting the session key
        postKerberosLogon(sess, krbDetails, client);

        secBlob.setResponseBlob(new NegTokenTarg(NegTokenTarg.AcceptCompleted, respMech, krbDetails.getResponseToken()).getBytes());
        return AuthStatus.AUTHENTICATED;
    }

    /**
     * Return the action that accepts a client's Kerberos token, run as the service principal. Its result
     * is a KerberosDetails, or null if the token is not accepted. This class has none.
     *
     * @param negToken NegTokenInit, its mechanism token is the client's Kerberos token
     * @return PrivilegedAction, null if Kerberos logons are not available
     */
    @SuppressWarnings("rawtypes")
    protected PrivilegedAction getKerberosPrivilegedAction(NegTokenInit negToken) {
        return null;
    }

    /**
     * Processing after a successful Kerberos logon, such as setting the session key. This class does
     * nothing.
     *
     * @param sess SMBSrvSession
     * @param krbDetails KerberosDetails
     * @param client ClientInfo
     * @exception SMBSrvException Failed to complete the logon
     */
    protected void postKerberosLogon(SMBSrvSession sess, KerberosDetails krbDetails, ClientInfo client) throws SMBSrvException {
    }

    /**
     * Close the authenticator, logging out the service principal
     */
    @Override
    public void closeAuthenticator() {
        super.closeAuthenticator();
        if (m_loginContext != null) {
            try {
                m_loginContext.logout();
            }
            catch (LoginException ex) {
                if (hasDebugOutput())
                    debugOutput("[SMB] Kerberos logout failed, " + ex.getMessage());
            }
            m_loginContext = null;
            m_loginSubject = null;
        }
    }
}
