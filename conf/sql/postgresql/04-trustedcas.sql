-- The trusted CA under which the SAML service providers' new keys are certified: the SAML root CA that the
-- first of them creates is stored as its certificate (SamlServiceProviderResource.defaultCaId). Its certificate class
-- is 2, an advanced (not qualified) one: a CA without a class is not trusted (TrustedCaCertService).
INSERT INTO secpki.TrustedCA (TrustedCAId, name, description, SigContextTypeId) VALUES (600, 'SAML', 'SAML Root CA of the service providers'' keys', 2) ON CONFLICT (TrustedCAId) DO NOTHING;
