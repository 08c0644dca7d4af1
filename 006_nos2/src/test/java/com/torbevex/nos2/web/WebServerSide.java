package com.torbevex.nos2.web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The server's side of the web apps' file exchange, for their tests: writes the server home
 * $NOS2_HOME/config/config.prop (surefire points NOS2_HOME at target/nos2-home) with WebInFolder,
 * WebOutFolder and webLogger, and answers the request files the web apps write into WebInFolder.
 */
public class WebServerSide {

    private final File m_oHome;
    private final File m_oWebIn;
    private final File m_oWebOut;

    /** Writes the home's config.prop; asSettings are further settings of it, as name, value, name, value... */
    public WebServerSide(String... asSettings) throws IOException {
        m_oHome = new File(System.getenv("NOS2_HOME"));
        m_oWebIn = new File(m_oHome, "WebIn");
        m_oWebOut = new File(m_oHome, "WebOut");
        new File(m_oHome, "config").mkdirs();
        m_oWebIn.mkdirs();
        m_oWebOut.mkdirs();
        Properties oProperties = new Properties();
        oProperties.setProperty("WebInFolder", m_oWebIn.getAbsolutePath());
        oProperties.setProperty("WebOutFolder", m_oWebOut.getAbsolutePath());
        oProperties.setProperty("webLogger", new File(m_oHome, "web.log").getAbsolutePath());
        for (int i = 0; i + 1 < asSettings.length; i += 2)
            oProperties.setProperty(asSettings[i], asSettings[i + 1]);
        try (FileOutputStream oOut = new FileOutputStream(new File(m_oHome, "config/config.prop"))) {
            oProperties.store(oOut, null);
        }
    }

    public File getHome() {
        return m_oHome;
    }

    public File getWebIn() {
        return m_oWebIn;
    }

    public File getWebOut() {
        return m_oWebOut;
    }

    /** Answers the next request file as WebXMLHandler does, and hands back the request's root element. */
    public CompletableFuture<Element> answer(String sResponse) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                for (int i = 0; i < 200; i++) {
                    File[] oFiles = m_oWebIn.listFiles();
                    if (oFiles.length > 0 && oFiles[0].length() > 0) {
                        Thread.sleep(50);
                        Element oRoot = new SAXBuilder().build(oFiles[0]).getRootElement();
                        File oTmp = new File(m_oWebOut, oFiles[0].getName() + "_");
                        Files.writeString(oTmp.toPath(), sResponse);
                        oTmp.renameTo(new File(m_oWebOut, oFiles[0].getName()));
                        oFiles[0].delete();
                        return oRoot;
                    }
                    Thread.sleep(50);
                }
                throw new IllegalStateException("no request file");
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }
}
