/*
 * Binds configuration under the "custom" prefix into three nested groups that the startup API sync
 * runner reads: system identity with method-name patterns, an on/off switch for the sync, and
 * control-center endpoint URLs. The group fields are final and created up front, so Spring's
 * binder fills them through their getters. Each group therefore exists with its defaults even when
 * no matching properties are set.
 */
package com.lanviza.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@ConfigurationProperties(prefix = "custom")
@Component
public class SyncApiProperties {
    /**
     * Because this is final and already built, custom.system.* values are bound into this instance
     * rather than replacing it.
     */
    private final System system = new System();
    private final SyncApiRunner syncApiRunner = new SyncApiRunner();

    private final Control control = new Control();

    public System getSystem() {
        return system;
    }

    public SyncApiRunner getSyncApiRunner() {
        return syncApiRunner;
    }

    public Control getControl() {
        return control;
    }

    public static class System{
        private String sysCode;
        private String sysName;
        private String remark;
        private String baseUrl;

        /**
         * These are Java regular expressions matched against the whole method name, so "get.*"
         * matches "getUser" but not "doGet". A configured array replaces these defaults entirely.
         */
        private String[] readRegx = {"select.*","get.*","valid.*","list.*","count.*","find.*","load.*","search.*","query.*"};

        /**
         * The sync runner sets an endpoint's dataActType to 1 when its handler method name fully
         * matches any entry here.
         */
        private String[] writeRegx = {"add.*","save.*","remove.*","update.*","clear.*","add.*","append.*","modify.*","edit.*","insert.*","delete.*","creat.*"};

        public String getSysCode() {
            return sysCode;
        }

        public void setSysCode(String sysCode) {
            this.sysCode = sysCode;
        }

        public String getSysName() {
            return sysName;
        }

        public void setSysName(String sysName) {
            this.sysName = sysName;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String[] getReadRegx() {
            return readRegx;
        }

        public void setReadRegx(String[] readRegx) {
            this.readRegx = readRegx;
        }

        public String[] getWriteRegx() {
            return writeRegx;
        }

        public void setWriteRegx(String[] writeRegx) {
            this.writeRegx = writeRegx;
        }
    }

    public static class SyncApiRunner{
        /**
         * Defaults to false, so the startup sync runs only when this switch is configured as true.
         */
        private boolean open = false;

        public boolean isOpen() {
            return open;
        }

        public void setOpen(boolean open) {
            this.open = open;
        }
    }

    public static class Control{
        /**
         * Used as the URL that the sync runner POSTs the collected system and API description to
         * at startup.
         */
        private String apiAdd;
        private String apiUpdate;

        public String getApiAdd() {
            return apiAdd;
        }

        public void setApiAdd(String apiAdd) {
            this.apiAdd = apiAdd;
        }

        public String getApiUpdate() {
            return apiUpdate;
        }

        public void setApiUpdate(String apiUpdate) {
            this.apiUpdate = apiUpdate;
        }
    }
}
