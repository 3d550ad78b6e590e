// Stand-in host: licensing. The plugin licence manager always answers that there is no licence,
// and the host is not licensed for Data Center. Nothing passes the plugin's licence check.
package host.platform;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class Licensing implements PluginLicenseManager, LicenseService {

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    @Override
    public boolean isLicensedForDataCenter() {
        return false;
    }
}
