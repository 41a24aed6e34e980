/*
 * Sends signature and document pairs to a SecPKI server in one verify request and fails when the
 * server reports one as invalid. The constructor reads the organisation short name, PIN account
 * and PIN from ConfigOptions and fails at once if any is missing. verify wraps each
 * SignatureRecord in a DocumentSig, authenticates the request with those three values, logs every
 * returned check message and throws SecSignerException for the first invalid result. The API
 * client is created on first use and then reused.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIApi;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

public class ServerSignatureVerifier
{
	private String orgShortName;
	private String pinAccount;
	private String pin;
	private SecPKIApi api;
	private TlsSessionCacheHolder callback;

	public ServerSignatureVerifier(ConfigOptions config, TlsSessionCacheHolder callback)
	throws SecSignerException
	{
		this.callback = callback;
		loadConfig(config);
	}

	public void verify(SignatureRecord[] entries)
	throws SecSignerException
	{
		int count =entries.length;
		DocumentSig[] sigs =new DocumentSig[count];

		for(int i=0;i<count;i++)
		{
			// A DocumentSig is created even for a null entry and left empty, so the request array
			// keeps the caller's indexes.
			sigs[i] =new DocumentSig();

			SignatureRecord se =entries[i];

			if(null==se) continue;

			sigs[i].setSignature(se.getSignature());
			sigs[i].setDocument(se.getDocument());
		}

		try
		{
			ReqVerifySignature req =new ReqVerifySignature();
			req.setDocumentSig(sigs);
			req.setApplicationPINAuthentication(pinAccount,pin,orgShortName);
			ResVerifySignature resp =getApi().verifySignature(req);
			Logger.logInfo("Status: "+resp.getStatusCode()+" "+resp.getStatusMsg());

			DocumentSigCheckResult[] results =resp.getDocumentSigCheckResult();

			// results[i] is read for every request index, so the response must carry one result
			// per entry in request order.
			for(int i=0;i<count;i++)
			{
				String msg ="Error: ";
				// Prefixes appear only when there is more than one signature or signer; with a
				// single one the string is empty.
				String si =((count>1)?"for signature "+i:"");
				String[] cmsgs =results[i].getCheckMessages();
				int mcount =(null==cmsgs)?0:cmsgs.length;

				for(int j=0;j<mcount;j++)
				{
					String sj =((mcount>1)?"for signer "+j:"");
					String tmsg ="Check result message "+si+sj+": "+cmsgs[j];
					Logger.logInfo(tmsg);
					msg +=tmsg+", ";
				}

				// Messages of a valid result are only logged; the first invalid result throws with
				// its collected messages, and later results go unchecked.
				if(results[i].isValid()) continue;

				throw new SecSignerException(msg);
			}
		}
		catch(SecPKIApiException e)
		{
			Logger.logException(e);
			String msg ="Error: Signatures could not be verified by SecPKIServer: "+e;
			Logger.logInfo(msg);
			throw new SecSignerException(msg);
		}
	}

	private final SecPKIApi getApi()
	throws SecPKIApiException
	{
		if(null==api)
		{
			api =new SecPKIApi();
		}

		return api;
	}

	private final void loadConfig(ConfigOptions config)
	throws SecSignerException
	{
		// Each value is read only while still null, and a missing one stops construction with a
		// message naming it.
		if(null==orgShortName)
		{
			orgShortName =config.getOrgShortName();

			if(null==orgShortName) throw new SecSignerException("Error: Missing org short name in property file.");
		}

		if(null==pinAccount)
		{
			pinAccount =config.getSendVerifyRequestAccount();

			if(null==pinAccount) throw new SecSignerException("Error: Missing PIN account identifyer in property file.");
		}

		if(null==pin)
		{
			pin =config.getSendVerifyRequestPin();

			if(null==pin) throw new SecSignerException("Error: Missing PIN for PIN account in property file.");
		}
	}



}
