# Stand-in for the package of mipylib (another program's library, not to be had
# here); only its `numeric` module is used, see numeric/__init__.py.
