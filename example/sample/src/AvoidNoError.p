RUN foo.p NO-ERROR.
