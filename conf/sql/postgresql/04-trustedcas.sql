-- The trusted CA under which the SAML service providers' new keys are certified: the SAML root CA that the
-- first of them creates is stored as its certificate (SamlServiceProviderResource.defaultCaId).
INSERT INTO secpki.TrustedCA (TrustedCAId, name, description) VALUES (600, 'SAML', 'SAML Root CA of the service providers'' keys') ON CONFLICT (TrustedCAId) DO NOTHING;
