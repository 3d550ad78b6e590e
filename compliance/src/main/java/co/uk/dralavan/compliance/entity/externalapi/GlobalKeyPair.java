/*
 * Active Objects entity storing a private and public key as strings; both are required and mapped
 * to unlimited-length text columns.
 */
package co.uk.dralavan.compliance.entity.externalapi;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;

@Preload
public interface GlobalKeyPair extends Entity
{
    @NotNull
    @StringLength(-1)
    public String getPrivateKey();

    public void setPrivateKey(final String privateKey);

    @NotNull
    @StringLength(-1)
    public String getPublicKey();

    public void setPublicKey(final String publicKey);
}
