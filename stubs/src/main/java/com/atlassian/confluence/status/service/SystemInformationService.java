// Stand-in for the host's system information service, written from the plugin's calls.
package com.atlassian.confluence.status.service;

import com.atlassian.confluence.status.service.systeminfo.DatabaseInfo;

public interface SystemInformationService {

    DatabaseInfo getDatabaseInfo();
}
