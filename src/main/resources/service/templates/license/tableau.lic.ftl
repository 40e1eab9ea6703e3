# No licence is installed here; licences are activated through the licensing API.
